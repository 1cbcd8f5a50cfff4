package com.zaltetec.cards.churches;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromoCodeTest extends AppTest {

    private void enterPromoCode(String code) {
        openSettings().performItemClick(null, 8, 8);
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.runUntil(() -> ShadowToast.shownToastCount() > 0, code.isEmpty() ? 1000 : 15000);
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void aValidCodeIsCachedAndUnlocksItsChannel() {
        enterPromoCode("NORTH2099");
        assertEquals(app.getString(R.string.promo_code_activated), ShadowToast.getTextOfLatestToast());
        assertEquals("3", AppFunc.loadCachedPromoCodes(app).get(0).id);
        openChannels();
        assertTrue(run(() -> loaded() && channel(2).sub_type == 2));
    }

    @Test
    public void anUnknownOrExpiredCodeIsInvalid() {
        enterPromoCode("NORTH2020");
        assertEquals(app.getString(R.string.promo_code_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(AppFunc.loadCachedPromoCodes(app).isEmpty());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        enterPromoCode("");
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(AppFunc.loadCachedPromoCodes(app).isEmpty());
    }

    @Test
    public void anExpiredCachedCodeUnlocksNothing() {
        PromoCode expired = new PromoCode();
        expired.id = "3";
        expired.date_expired = "2020-01-01 00:00:00";
        ArrayList<PromoCode> codes = new ArrayList<>();
        codes.add(expired);
        AppFunc.saveCachedPromoCodes(app, codes);
        openWithChannel(0);
        openChannels();
        assertTrue(run(this::loaded));
        assertEquals(1, channel(2).sub_type);
    }
}
