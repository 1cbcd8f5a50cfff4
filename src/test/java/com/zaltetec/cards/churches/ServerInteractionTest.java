package com.zaltetec.cards.churches;

import com.zaltetec.cards.churches.logic.Preferences;
import com.zaltetec.cards.churches.logic.ServerInteraction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerInteractionTest extends AppTest {

    @Test
    public void getResultPostsTheAccountsChannelOnlyAfterTheFirstStart() {
        Preferences prefs = new Preferences(app);
        prefs.setCameraId("2");
        assertEquals("", ServerInteraction.getResult(app, AppConst.url_pict)); // channel "0" on a first start
        prefs.setFirstTimeState(false);
        assertEquals("201", AppFunc.getStringFromJSON(ServerInteraction.getResult(app, AppConst.url_pict), "cardid"));
    }

    @Test
    public void getImageLink1PostsTheGivenChannel() {
        String page = ServerInteraction.getImageLink1("standard", "someone", "secret", null, 480, 800, "3");
        assertEquals("Kizhi Pogost", AppFunc.getStringFromJSON(page, "title"));
    }
}
